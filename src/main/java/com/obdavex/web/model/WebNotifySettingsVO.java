package com.obdavex.web.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Notification settings exchanged with the web page. Boolean and Integer fields are wrappers, so
 * an unset value is null rather than false or zero. Check for null before unboxing. Lombok
 * generates the accessors, and setters return this so calls can be chained.
 */
@Data
@Accessors(chain = true)
public class WebNotifySettingsVO {

    /**
     * 息知 SendKey
     */
    private String xizhiKey;

    /**
     * Server酱 SendKey
     */
    private String serverJiang;

    /**
     * 企业微信 Webhook
     */
    private String qiweiKey;

    /**
     * Bark Key
     */
    private String barkKey;

    /**
     * 钉钉 Webhook
     */
    private String dingdingWebhook;

    /**
     * 钉钉 secret
     */
    private String dingdingSecret;

    /**
     * 飞书 Webhook
     */
    private String feishuWebhook;

    /**
     * 飞书 secret
     */
    private String feishuSecret;

    /**
     * Telegram Token
     */
    private String telegramToken;

    /**
     * Telegram 接收者 ID
     */
    private String telegramChatId;

    /**
     * 视频通知
     */
    private Boolean videoNotify;

    /**
     * 音频通知
     */
    private Boolean audioNotify;

    /**
     * 无损通知
     */
    private Boolean imageNotify;

    /**
     * 大小超过多少MB不通知
     */
    private Integer notifyLimitSizeMB;

    /**
     * 批量下载完成后通知
     */
    private Boolean batchExtractFinishNotify;

    /**
     * 下载任务中批量下载产生的下载任务，是否每个任务完成时通知
     */
    private Boolean batchTaskExtractFinishNotify;
}
