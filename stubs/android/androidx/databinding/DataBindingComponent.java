package androidx.databinding;

/**
 * Stand-in for the interface that the data binding annotation processor writes into each app (no
 * published artifact holds it); DataBinderMapper's signatures name it. This app binds no layouts.
 */
public interface DataBindingComponent {
}
