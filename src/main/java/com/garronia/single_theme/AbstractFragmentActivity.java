package com.garronia.single_theme;

/**
 * Base of the screens that host fragments; the header, loading indicator and error display are
 * those of AbstractActivity.
 */
public abstract class AbstractFragmentActivity extends AbstractActivity {
}
