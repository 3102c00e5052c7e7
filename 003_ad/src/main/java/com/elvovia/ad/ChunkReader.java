package com.elvovia.ad;

/**
 * Reads cached ad bytes in ranges and delivers them through listeners instead of returning them.
 */
interface ChunkReader {

    // [start_index, end_index) の範囲のデータをコールバックを通じて返します。
    StorageResult readRange(int start_index, int end_index, ByteChunkListener callback,
                     ErrorListener err);

    // ファイルの最初からダウンロード完了までの範囲を読み込み継続的にコールバックを通じて、返します。
    StorageResult readAll(ByteChunkListener callback, ErrorListener err);

    // [0, bytes) の範囲が揃ったら cb に通知します。
    void preload(int bytes, final LoadCallback cb);

    // 開いているファイルを閉じます。
    void close();
}
