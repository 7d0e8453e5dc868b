/*
 * Subclasses the support FileProvider without adding any members.
 */
package com.zentevan.gamble.box.Logic;

import android.support.v4.content.FileProvider;

public class GambleProvider extends FileProvider {
}
