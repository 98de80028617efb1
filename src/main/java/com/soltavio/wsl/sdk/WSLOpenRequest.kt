package com.soltavio.wsl.sdk

/**
 * 打开页面的入参。
 *
 * @property mediaUserId 媒体用户 ID（可选，为空时使用已缓存或配置中的值）
 * @property nickname 昵称（可选）
 * @property avatar 头像 URL（可选）
 * @property itemId 条目 ID
 * @property taskId 任务 ID
 * @property scene 场景，默认 HALL
 */
data class WSLOpenRequest(
    val mediaUserId: String? = null,
    val nickname: String? = null,
    val avatar: String? = null,
    val itemId: Long = 0L,
    val taskId: Long = 0L,
    val scene: WSLScene = WSLScene.HALL,
    /** 单次打开的顶/底栏主题，可为 null */
    val chrome: WSLChromeTheme? = null,
)
