package jp.prirabex.chai.feature.file_explorer;

/**
 * エクスプローラーの現在位置を表すオブジェクトの取得をサポートする。
 */
public interface PathStackProvider {
    /**
     * 現在位置を表すオブジェクトを取得する。
     *
     * @return パス。
     */
    PathStack getPathStack();
}
