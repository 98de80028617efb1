/*
 * Receives the task options from React Native as an Expo record. Keys that are omitted keep
 * consent false and empty strings.
 */
package expo.modules.wowan

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** React Native 侧传入的任务参数。 */
class WowanTaskOptions : Record {
  @Field var consent: Boolean = false
  @Field var owner: String = ""
  @Field var channelId: String = ""
  @Field var detailUrl: String = ""
}
