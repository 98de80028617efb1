/*
 * Receives the hall options from React Native as an Expo record. Keys the JavaScript side omits
 * keep these defaults, for example showWallet true and themeColor #FFCA45.
 */
package expo.modules.lutuo

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/** React Native 侧传入的参数。 */
class HallOptions : Record {
  @Field var consent: Boolean = false
  @Field var owner: String = ""
  @Field var userId: String = ""
  @Field var mediaId: String = ""
  @Field var appKey: String = ""
  @Field var registeredPackage: String = ""
  @Field var oaid: String = ""
  @Field var showWallet: Boolean = true
  @Field var themeColor: String = "#FFCA45"
  @Field var itemId: String = ""
  @Field var taskId: String = ""
}
