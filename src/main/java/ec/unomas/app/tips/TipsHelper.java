/*
 * Declares paired show and hide calls for loading, empty, error and has-more states.
 */
package ec.unomas.app.tips;

public interface TipsHelper {

    void showLoading(boolean pullToRefresh);

    void hideLoading();

    void showEmpty();

    void hideEmpty();

    void showError(boolean pullToRefresh, Throwable e);

    void hideError();

    void showHasMore();

    void hideHasMore();

}
