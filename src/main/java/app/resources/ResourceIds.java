package app.resources;

/** @noinspection all*/
public final class ResourceIds {
    // Attribute resource ids of this styleable.
    /** @noinspection all*/
    public static final int[] attrs = new int[]{2130969531};
}
