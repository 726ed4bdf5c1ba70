// Stand-in for the maker's common library (com.fenrorex.universal): small working replacement.
package com.fenrorex.universal.dagger.component;

/** The app's dependency component (nothing is injected here). */
public interface AppComponent {
}
