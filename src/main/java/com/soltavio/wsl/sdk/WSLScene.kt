/*
 * Lists the scenes a WSLOpenRequest can carry: hall, task or mine.
 */
package com.soltavio.wsl.sdk

/** 打开场景 */
enum class WSLScene {
    HALL,

    TASK,

    MINE,
}
