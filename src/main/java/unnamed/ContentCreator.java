package unnamed;

/**
 * Builds the drawing content for one shape model within a layer.
 */
public interface ContentCreator {
    NamedHandler createContent(LottieDrawable drawable, LottieComposition composition,
                          com.airbnb.lottie.model.layer.a layer);
}
