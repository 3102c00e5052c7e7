package com.solnovik.SmartARNativeExtension;

import android.support.v4.content.FileProvider;

/**
 * FileProviderはcontentから動画ファイルを保存しているパスを取得するためのもの
 */
public class SarFileProvider extends FileProvider {

}
