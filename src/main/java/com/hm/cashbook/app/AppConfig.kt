package com.hm.cashbook.app

/**
 * 应用配置
 */
object AppConfig {
    /**
     * 蒲公英（PGY）的 API Key 与 App Key，用于检查更新
     */
    const val PGY_Api_Key = "cashbook-pgy-api-key"
    const val PGY_App_Key = "cashbook-pgy-app-key"
}
