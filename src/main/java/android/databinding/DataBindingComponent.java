package android.databinding;

/**
 * What the data binding compiler would have generated: the app has no binding adapters, so the
 * component declares none.
 */
public interface DataBindingComponent {
}
