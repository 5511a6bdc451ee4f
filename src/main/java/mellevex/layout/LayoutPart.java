package mellevex.layout;

/** The part of a layout that is rendered. */
public enum LayoutPart { VIEWING }
