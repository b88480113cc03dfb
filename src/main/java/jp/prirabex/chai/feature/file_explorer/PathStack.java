/*
 * Keeps the explorer's current location as an ordered list of PathSegments that callers push and
 * pop as fragments come and go. getPath builds the location with PathSegment.join and "/", and
 * createBreadcrumbView renders the segments as a scrollable line whose earlier parts are links
 * reporting their segment and joined path to a listener.
 */
package jp.prirabex.chai.feature.file_explorer;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.prirabex.chai.R;

/**
 * エクスプローラーの現在位置を表す。
 */
public class PathStack {
    private List<PathSegment> segments = new ArrayList<>();

    /**
     * スタックにセグメントを追加する。
     *
     * @param newSegments セグメント。
     */
    public void push(PathSegment... newSegments) {
        segments.addAll(Arrays.asList(newSegments));
    }

    /**
     * スタックからセグメントを削除する。
     *
     * @param poppedSegments セグメント。
     */
    public void pop(PathSegment... poppedSegments) {
        // The given segments must match the top of the stack by name, in order, before any is
        // removed; on a mismatch or too few segments it logs and leaves the stack unchanged. With
        // [a, b, c], pop(c) gives offset 2, matches c and removes it.
        int offset = segments.size() - poppedSegments.length;

        if (offset < 0) {
            Log.d(getClass().getSimpleName(), "Pop Failed!");
            return;
        }

        for (int j = 0; j < poppedSegments.length; j++) {
            PathSegment value = poppedSegments[j];
            if (!segments.get(offset + j).getName().equals(value.getName())) {
                Log.d(getClass().getSimpleName(), "Pop Failed!");
                return;
            }
        }

        // Removing from the end keeps the lower indices valid while the loop runs.
        for (int i = segments.size() - 1; i >= offset; i--) {
            segments.remove(i);
        }
    }

    /**
     * 現在位置を表す文字列を取得する。
     *
     * @return 現在のパス。
     */
    public String getPath() {
        return PathSegment.join(segments, "/");
    }

    /**
     * 現在位置のbreadcrumb表示するためのビューを生成する。
     *
     * @param context 文脈。
     * @param onSegmentClickListener パスのセグメントをクリックした時の処理。
     * @return Breadcrumbを表すビュー。
     */
    public View createBreadcrumbView(Context context, final OnSegmentClickListener onSegmentClickListener) {
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        LinearLayout rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.HORIZONTAL);

        SpannableStringBuilder breadcrumb = new SpannableStringBuilder();

        int i = 0;
        // Every segment but the last becomes a link carrying the join of itself and all segments
        // before it; with a, b, c the links are a and b, followed by plain c. At least one segment
        // is needed, since an empty stack makes subList(0, -1) throw.
        for (final PathSegment segment : segments.subList(0, segments.size() - 1)) {
            final String path = PathSegment.join(segments.subList(0, ++i), "/");
            final Spannable crumb = createCrumb(segment, path, onSegmentClickListener);
            breadcrumb.append(crumb).append(" > ");
        }

        breadcrumb.append(segments.get(segments.size() - 1).getDisplayName());

        TextView textView = new TextView(context);
        textView.setText(breadcrumb);
        // LinkMovementMethod is what makes the ClickableSpans respond to taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setTextColor(context.getResources().getColor(R.color.jp_prirabex_chai_half_black));

        rootLayout.addView(textView);
        scroll.addView(rootLayout);

        // Four density-independent pixels of padding: at density 2.0 this is 8 px.
        int px = Math.round(4 * context.getResources().getDisplayMetrics().density);
        scroll.setPadding(px, px, px, px);

        return scroll;
    }

    /**
     * {@literal <a>}タグのように、特定の領域をクリックすると何らかの処理が割り込むようにする。
     *
     * @param segment パスの1セグメント
     * @param path セグメントの文字列表現
     * @param onSegmentClickListener パスの1セグメントをクリックした時の動作
     * @return リンクが張られたSpannableオブジェクト
     */
    private static Spannable createCrumb(final PathSegment segment, final String path, final OnSegmentClickListener onSegmentClickListener) {
        String displayName = segment.getDisplayName();
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(displayName);

        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                onSegmentClickListener.onSegmentClick(segment, path);
            }
        }, 0, displayName.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    /**
     * パスのセグメントをクリックした時に発生するイベント。
     */
    public interface OnSegmentClickListener {
        void onSegmentClick(PathSegment segment, String path);
    }
}
