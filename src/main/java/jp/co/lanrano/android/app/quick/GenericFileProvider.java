/*
 * Plain FileProvider subclass with no members; all behaviour is inherited.
 */
package jp.co.lanrano.android.app.quick;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
