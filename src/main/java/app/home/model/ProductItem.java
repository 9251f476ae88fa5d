package app.home.model;

/**
 * Element type of AppHelper.productItems. No code reads or builds one yet, so it has no members.
 */
public class ProductItem {
}
