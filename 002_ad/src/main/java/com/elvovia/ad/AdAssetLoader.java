package com.elvovia.ad;

// 広告の素材をダウンロードまたはキャッシュから読み込む機能
interface AdAssetLoader {
    // 特定のアセット(動画や画像のファイル)の存在を確認する。
    // 存在しない場合はダウンロードを行う。
    VoidResult loadAdFile(AdData ad, AdData.AdFile config);

    // 特定のアセット(リソースファイル)の存在を確認する。
    // 存在しない場合はダウンロードを行う。
    VoidResult loadAdResource(AdData.AdResource resource);
}
