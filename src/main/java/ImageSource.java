/*
 * Loads an Image for a layout, given a path.
 */
import javax.microedition.lcdui.Image;

/**
 * 布局图片来源
 */
public interface ImageSource
{
	Image load(String path);
}
