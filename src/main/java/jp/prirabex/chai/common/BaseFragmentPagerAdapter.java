/*
 * Shows fragments as pages by forwarding every PagerAdapter call to an inner FragmentPagerAdapter.
 * The inner adapter calls back into getItem and getCount, so subclasses supply the pages while the
 * delegate tags, attaches, detaches and commits fragments. getCount comes from PagerAdapter and is
 * left to subclasses.
 */
package jp.prirabex.chai.common;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragmentをページとして表示するアダプター。ページの生成はサブクラスのgetItemに任せ、
 * ページの管理は内部のFragmentPagerAdapterに委ねる。
 */
public abstract class BaseFragmentPagerAdapter extends PagerAdapter {
    private final FragmentPagerAdapter delegate;

    public BaseFragmentPagerAdapter(FragmentManager fm) {
        // The anonymous delegate holds a reference to this adapter and calls back into it, so the
        // two always agree on the pages.
        delegate = new FragmentPagerAdapter(fm) {
            @Override
            public Fragment getItem(int position) {
                // The delegate asks for a new fragment only when the FragmentManager holds none
                // for that position, and reattaches an existing one instead.
                return BaseFragmentPagerAdapter.this.getItem(position);
            }

            @Override
            public int getCount() {
                return BaseFragmentPagerAdapter.this.getCount();
            }
        };
    }

    /**
     * 指定した位置のページを生成する。
     *
     * @param position ページの位置。
     * @return ページを表すFragment。
     */
    protected abstract Fragment getItem(int position);

    /**
     * Every lifecycle call goes to the delegate unchanged, because it holds the pending fragment
     * transaction that its finishUpdate commits.
     */
    @Override
    public void startUpdate(ViewGroup container) {
        delegate.startUpdate(container);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return delegate.instantiateItem(container, position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        delegate.destroyItem(container, position, object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        delegate.setPrimaryItem(container, position, object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        delegate.finishUpdate(container);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return delegate.isViewFromObject(view, object);
    }
}
