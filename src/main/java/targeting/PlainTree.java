package targeting;

/**
 * An unweighted {@link TreeBase} for the three-value keys of a {@link Classifier}.
 */
final class PlainTree extends MinMaxDistance {

    /**
     * Create a {@link TreeBase} with 3 dimensions
     */
    PlainTree() {
        // Every point added must hold exactly three values.
        super(3);
    }
}
