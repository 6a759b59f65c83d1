package cz.caltelix.base;

/** Interface pro oznámení změny velikosti obrázku */
public interface SilhouetteImgListener {

    /**
     * Receives the image's new width and height after its size changes.
     */
    void onSizeChanged(int width, int height);
}
