/*
 * Connects the subscription screen's views to its fields and its four click handlers, wrapping
 * each handler in a debouncing listener. The constructor fails at once on any missing or mistyped
 * view. unbind clears the fields, detaches every listener, and can run only once. Because unbind
 * nulls the price text fields, the activity's billing callbacks check them for null.
 */
package music.acsllc.musicplayer.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import music.acsllc.musicplayer.R;

/**
 * View binder class for the {@link SubscriptionActivity}
 * <p>
 * Binds all of the views etc to directly interact with from the XML for the subscription activity
 */
public class SubscriptionActivity_ViewBinding implements Unbinder {
    public SubscriptionActivity_ViewBinding(final SubscriptionActivity target, View source) {
        this.target = target;

        View view;
        // The close button is looked up untyped, typed with castView, and kept in closeButtonView
        // so unbind can remove its listener.
        view = Utils.findRequiredView(source, R.id.btn_close, "field 'closeButton' and method 'onCloseClick'");
        target.closeButton = Utils.castView(view, R.id.btn_close, "field 'closeButton'", ImageView.class);
        closeButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCloseClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_subscribe, "field 'subscribeButton' and method 'onSubscribeClicked'");
        // Stored as a plain View, so no cast is needed.
        target.subscribeButton = view;
        subscribeButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSubscribeClicked();
            }
        });
        target.contentLayout = Utils.findRequiredViewAsType(source, R.id.content_layout, "field 'contentLayout'", TableLayout.class);
        target.subscriptionTextView = Utils.findRequiredViewAsType(source, R.id.subscription_price, "field 'subscriptionTextView'", TextView.class);
        // The premium price label is itself the premium button, so one view is both a TextView
        // field and a click target.
        view = Utils.findRequiredView(source, R.id.btn_premium, "field 'premiumTextView' and method 'onPremiumClicked'");
        target.premiumTextView = Utils.castView(view, R.id.btn_premium, "field 'premiumTextView'", TextView.class);
        premiumButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPremiumClicked();
            }
        });
        // Bound only for its click, since the activity has no field for this view.
        view = Utils.findRequiredView(source, R.id.subscription_detail, "method 'onSubscriptionDetailClicked'");
        detailButtonView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSubscriptionDetailClicked();
            }
        });
    }

    @Override
    public void unbind() {
        final SubscriptionActivity target = this.target;
        // A second unbind throws because the first one set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.closeButton = null;
        target.subscribeButton = null;
        target.contentLayout = null;
        target.subscriptionTextView = null;
        target.premiumTextView = null;
        // Clearing the listeners drops each anonymous listener's reference to the activity.
        closeButtonView.setOnClickListener(null);
        closeButtonView = null;
        subscribeButtonView.setOnClickListener(null);
        subscribeButtonView = null;
        premiumButtonView.setOnClickListener(null);
        premiumButtonView = null;
        detailButtonView.setOnClickListener(null);
        detailButtonView = null;
    }

    private SubscriptionActivity target;
    private View closeButtonView;
    private View subscribeButtonView;
    private View premiumButtonView;
    private View detailButtonView;

}
