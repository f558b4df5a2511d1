/*
 * Builds a component tree from a binary layout resource. loadLayout opens the resource, and
 * parseLayout reads in order: a comma-terminated list of image paths, a mode byte, a skipped byte,
 * the file's size, then component records until an empty type name. Every position and size is
 * scaled from the file's size to designWidth and designHeight. The singleton passes its GameState
 * to each button, combo box, input field, grid and form it creates. The root, the size fields,
 * imageSource and imageCount are static, so they carry over between loads.
 */
import java.io.DataInputStream;
import java.io.EOFException;

import javax.microedition.lcdui.Image;

/**
 * 布局加载器
 */
public final class LayoutLoader
{
	/** 游戏状态机 */
	private static GameState gameState;
	/** 布局模式 */
	private static int layoutMode = 0;
	/** 根布局 */
	private static Component rootComponent;
	/** 布局加载器单例 */
	private static LayoutLoader instance;
        
	/**
	 * These are parallel arrays: imageNames[i] is the path whose image is images[i], and
	 * imageCount counts the used slots, up to 1024.
	 */
	private String[] imageNames = new String[1024];
	private Image[] images = new Image[1024];
	private static int imageCount = 0;
	
	private static ImageSource imageSource;

	private static int designWidth, designHeight;
	
   /**
	 * 获取单例
	 * @param gs 游戏状态机
	 */
	public static synchronized LayoutLoader getInstance(GameState gs)
	{
		// The GameState is bound only on the first call; later calls return the existing instance
		// and ignore gs.
		if (instance == null)
		{
			instance = new LayoutLoader(gs);
		}
		return instance;
	}

	/**
	 * 构造函数
	 */
	private LayoutLoader(GameState gs)
	{
	    gameState = gs;
	}
	
	public static void setImageSource(ImageSource src)
	{
		imageSource = src;
	}
	
	/**
	 * With an imageSource set, every lookup goes to it with backslashes turned into slashes.
	 * Otherwise only paths preloaded by parseLayout are found, and an empty or unknown path gives
	 * null.
	 */
	private Image findImage(String path)
	{
		if (path.length() < 1)
			return null;
		
		if (null != imageSource)
			return imageSource.load(path.replace('\\', '/'));
		
		for (int i = 0; i < imageCount; i++)
		{
			if (path.equals(imageNames[i]))
			{
				return images[i];
			}
		}
		return null;
	}
	

	/**
	 * 载入图片
	 * 
	 * @param path 图片的相对路径
	 * @return 载入后的图片
	 */
	private static Image loadImage(String path)
	{
		try
		{
			// Paths of four characters or fewer are refused, so "a.png" loads but ".png" does not;
			// load failures are printed and return null.
			if (path.length() <= 4)
				return null;
			
			return Image.createImage(path);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * A size set here before parsing wins; otherwise the first layout read sets it from its file,
	 * and later layouts keep it.
	 */
	public static void setDesignSize(int w, int h)
	{
		designWidth = w;
		designHeight = h;
	}

	/**
	 * 载入布局
	 * 
	 * @param filename 布局文件路径
	 * @return 布局
	 */
	public final Component loadLayout(String filename)
	{
		Component root = null;
		try
		{
			// The name is resolved by this class, so it needs a leading '/'. Any failure returns
			// null.
			DataInputStream dis = new DataInputStream(
					LayoutLoader.class.getResourceAsStream(filename));
			root = parseLayout(dis);
			dis.close();
		} catch (Exception e)
		{
			root = null;
		}
		return root;
	}

	/**
	 * 解析布局
	 * 
	 * @param dis 数据输入流
	 * @return 根布局
	 */
	private Component parseLayout(DataInputStream dis)
	{
		try
		{
		    // load image file names
		    String s = dis.readUTF();
		    for (int startPos = 0, i = 0; i < s.length(); ++i)
		    {
		    	// Only names followed by a comma are taken, so the last name needs a trailing
		    	// comma. Duplicates, empty names, names past the 1024th and every name while an
		    	// imageSource is set are not preloaded.
		    	if (s.charAt(i) != ',') continue; 
		    	String imageName = s.substring(startPos, i);
		    	boolean cached = false;
		    	for (int j = 0; j < imageCount; ++j)
		    		cached |= imageName.equals(imageNames[j]);
		    	if (!cached && imageName.length() >= 1 && imageCount < imageNames.length && null == imageSource)
		    	{
			    	imageNames[imageCount] = imageName;
			    	images[imageCount] = loadImage(imageName.replace('\\', '/'));
			    	++imageCount;
		    	}
		    	startPos = i + 1;
		    }			    
			
			// Mode 1 wraps everything in a full-screen RootScreen; in mode 0 the Form record
			// itself becomes the root.
			layoutMode = dis.readByte();
			dis.readByte();
			short currentW = dis.readShort();
			if (0 == designWidth)
				designWidth = currentW;
			short currentH = dis.readShort();
			if (0 == designHeight)
				designHeight = currentH;

			// 若是全屏模式，创建一个全屏，作为根布局
			if (layoutMode == 1)
			{
				// Scaling currentW by designWidth/currentW reduces to designWidth, so the root
				// spans the design size.
				rootComponent = new RootScreen(0, 0, (currentW << 12) * designWidth / currentW >> 12, (currentH << 12)  * designHeight / currentH>> 12);
			}

			Form form = null;
			Component component = null;

			// An empty type name ends the list; a stream that simply runs out is caught below as
			// EOFException and finishes the same way.
			while (!(s = dis.readUTF()).equals(""))
			{
				// (v << 12) * design / file >> 12 scales v by design/file; for example, a file
				// width of 240, a design width of 320 and x 120 give 160.
				int x = (dis.readShort() << 12)  * designWidth / currentW >> 12;
				int y = (dis.readShort() << 12)  * designHeight / currentH >> 12;
				int width = (dis.readShort() << 12)  * designWidth / currentW >> 12;
				int height = (dis.readShort() << 12)  * designHeight / currentH >> 12;
				String name = dis.readUTF();
				String text = dis.readUTF();
				String tip = dis.readUTF();
				int font = dis.readInt();
				boolean focusable = dis.readBoolean();
				boolean showArrow = dis.readBoolean();
				int color = dis.readInt();
				int fontSize = dis.readInt();
				int borderColor = dis.readInt();
				int cursorColor = dis.readInt();
				short layout = dis.readShort();
				String img = dis.readUTF();
				String pressImg = dis.readUTF();
				short minWidth = dis.readShort();
				short minHeight = dis.readShort();
				byte alignment = dis.readByte();
				byte padding = dis.readByte();

				// 载入组件
				if (s.equals("Label"))
				{
					component = new Label(name, x, y, width, height);
				} else if (s.equals("Button"))
				{
					component = new Button(name, x, y, width, height);
		            ((Button) component).setGameState(gameState);
		        } else if (s.equals("ComboBox"))
		        {
		            // The combo box receives the form read most recently, which it uses to decide
		            // whether its list opens upward.
		            component = new ComboBox(form, name, x, y, width, height);
		            ((ComboBox) component).setGameState(gameState);
				} else if (s.equals("TextField"))
				{
					component = new InputField(name, text, x, y, width, height);
		            ((InputField) component).gameState = gameState;
				} else if (s.equals("TextBox"))
				{
					component = new TextBox(name, text, x, y, width, height);
				} else if (s.equals("Grid"))
				{
					component = new Grid(name, x, y, width, height, 3, 3, height / 2);
		            ((Grid) component).setGameState(gameState);
				} else if (s.equals("Progress"))
				{
					component = new ProgressBar(name, x, y, width, height);
				} else if (s.equals("Form"))
				{
					// In mode 1 the record only names and repositions the RootScreen's own form.
					if (layoutMode == 0)
					{
						rootComponent = new Form(name, x, y, width, height);
						form = (Form) rootComponent;
					} else
					{
						((RootScreen) rootComponent).setFormName(name);
						form = ((RootScreen) rootComponent).getForm();
					}
		            form.setGameState(gameState);
					form.x = x;
					form.y = y;
					form.width = width;
					form.height = height;
					component = form;
				} 
				
				// 设置属性
				component.setTip(tip);
				component.setFontFace(font);
				component.setSelected(focusable);
				component.setShowArrow(showArrow);
				component.setTextColor(color);
				component.setFontSize(fontSize);
				component.setBorderColor(borderColor);
				component.setCursorColor(cursorColor);
				// Every non-form component is added to the latest form, so a form record must
				// precede its children.
				if (!s.equals("Form"))
				{
					form.add(component);
				}

				component.setWeight((char) layout);
				component.setImage(findImage(img));
				component.setPressedImage(findImage(pressImg));
				component.setMinWidth((char) minWidth);
				component.setMinHeight((char) minHeight);
				component.setAlignment((char) alignment);
				component.setPadding((char) padding);
				// setText runs after the style setters, so a ComboBox's option buttons copy the
				// style read from this record.
				component.setText(text);

			}

			if (layoutMode == 1)
			{
				// Mode 1 selects the first child and activates the root once all records are read.
				rootComponent.selectedIndex = 0;
				rootComponent.activate();
			}

		} catch (EOFException e)
		{
			if (layoutMode == 1)
			{
				rootComponent.selectedIndex = 0;
				rootComponent.activate();
			}
		} catch (Exception e)
		{
			// Any other error returns null, although the static rootComponent keeps whatever was
			// built.
			e.printStackTrace();
			return null;
		}
		return rootComponent;
	}
}
