/*
 * Maps the app's two bound layouts to their binding classes. getDataBinder picks the binding from
 * a layout id, and getLayoutId turns a view's layout tag back into that id. Unknown ids yield null
 * and unknown tags yield 0.
 */
package android.databinding;

import android.view.View;

import com.elmeto.cowgirl.R;
import com.elmeto.cowgirl.databinding.FragmentConnectBinding;
import com.elmeto.cowgirl.databinding.FragmentControlBinding;

/**
 * What the data binding compiler would have generated: it hands each bound layout of the app to
 * its binding class.
 */
class DataBinderMapper {

    final static int TARGET_MIN_SDK = 21;

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        if (layoutId == R.layout.fragment_control) {
            return FragmentControlBinding.bind(view, bindingComponent);
        } else if (layoutId == R.layout.fragment_connect) {
            return FragmentConnectBinding.bind(view, bindingComponent);
        }
        // Any other layout id has no binding here and yields null, including the 0 that
        // getLayoutId returns for an unknown tag.
        return null;
    }

    ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        return null;
    }

    int getLayoutId(String tag) {
        if ("layout/fragment_control_0".equals(tag)) {
            return R.layout.fragment_control;
        } else if ("layout/fragment_connect_0".equals(tag)) {
            return R.layout.fragment_connect;
        }
        // Tags take the form layout/<name>_0. Because the literal is compared against the tag, a
        // null tag also falls through to 0.
        return 0;
    }

    String convertBrIdToString(int id) {
        return null;
    }
}
