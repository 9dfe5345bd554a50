/*
 * Holds a product id and its already formatted price text exactly as passed in; nothing is parsed,
 * checked or changed.
 */
package helpers;

/**
 * A store product with its formatted price.
 */
public class ProductDetails {
    private final String productId;
    private final String price;

    public ProductDetails(String productId, String price) {
        this.productId = productId;
        this.price = price;
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }
}
