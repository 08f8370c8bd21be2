/*
 * Declares one factory method that turns a parsed shape description into a NamedHandler for a
 * given drawable, composition and layer.
 */
package unnamed;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.model.layer.BaseLayer;

public interface ContentCreator {
    NamedHandler createContent(LottieDrawable drawable, LottieComposition composition,
                          BaseLayer layer);
}
