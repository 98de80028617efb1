/*
 * Stand-in for the OAID library's com.github.gzuliyujiang.oaid.IGetter (Android_CN_OAID): the
 * callback that receives the device's OAID or the reason there is none.
 */
package com.github.gzuliyujiang.oaid;

public interface IGetter {
  void onOAIDGetComplete(String result);

  void onOAIDGetError(Exception error);
}
