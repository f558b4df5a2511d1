/*
 * Writes one binary layout file per LAYOUTS row to src/main/resources/layout/<name>.bin. Each row
 * holds a file name, a header byte and comma-separated component specs. The header always records
 * a 320x240 design size. Each component is then written as a fixed sequence of fields, most of
 * them zero or empty, and an empty string closes the list.
 */
import java.io.DataOutputStream;
import java.io.FileOutputStream;

/**
 * 生成 src/main/resources/layout/ 下的布局文件（LayoutLoader 的二进制格式）
 * 每个组件：类型,x,y,宽,高,名字,文本,可选中,颜色
 */
public class LayoutGen {

	/**
	 * Column 1 becomes the header byte. Each spec is type,x,y,width,height, then
	 * name,text,selectable,color, and the text may itself contain commas.
	 */
	static final String[][] LAYOUTS = {
			{ "main", "1", "Form,0,0,320,240,hud,,0,16777215", "Progress,4,4,100,6,hp,,0,16711680",
					"Progress,4,12,100,6,sp,,0,4227327", "Label,110,0,80,18,lives,,0,16777215",
					"Label,196,0,120,18,gold,,0,16776960" },
			{ "trade", "0", "Form,0,0,320,240,trade,,0,16777215", "Label,20,4,280,20,title,交易,0,16776960",
					"Grid,20,30,280,120,goods,,1,16777215", "TextBox,20,156,280,40,info,,0,16777215",
					"Button,120,200,80,18,返回,返回,1,16777215" },
			{ "forge", "0", "Form,0,0,320,240,forge,,0,16777215", "Label,20,4,280,20,title,锻造,0,16776960",
					"Grid,20,30,280,120,recipes,,1,16777215", "TextBox,20,156,280,40,info,,0,16777215",
					"Button,120,200,80,18,返回,返回,1,16777215" },
			{ "breakthrough", "0", "Form,0,0,320,240,breakthrough,,0,16777215",
					"Label,20,30,280,20,title,突破,0,16776960", "Label,20,70,280,20,old,,0,16777215",
					"TextBox,20,100,280,60,new,,0,65280", "Button,120,180,80,18,确定,确定,1,16777215" },
			{ "transition", "1", "Form,0,0,320,240,map,,0,16777215", "Label,20,10,280,20,title,选择区域,0,16776960",
					"Button,60,40,200,20,region0,区域一,1,16777215", "Button,60,70,200,20,region1,区域二,1,16777215",
					"Button,60,100,200,20,region2,区域三,1,16777215", "Button,60,130,200,20,region3,区域四,1,16777215",
					"Button,60,170,200,20,返回,返回基地,1,16777215" },
			{ "settings", "0", "Form,0,0,320,240,settings,,0,16777215", "Label,40,40,80,20,label,音乐,0,16777215",
					"ComboBox,140,40,100,20,music,是,否,,1,16777215", "Label,40,90,80,20,label,音量,0,16777215",
					"TextField,140,90,100,20,volume,60,1,16777215", "Progress,40,130,200,8,bar,,0,65280",
					"Button,120,180,80,20,返回,返回,1,16777215" } };

	public static void main(String[] args) throws Exception {
		for (int i = 0; i < LAYOUTS.length; i++) {
			DataOutputStream out = new DataOutputStream(new FileOutputStream("src/main/resources/layout/" + LAYOUTS[i][0] + ".bin"));
			out.writeUTF("");
			out.writeByte(Integer.parseInt(LAYOUTS[i][1]));
			out.writeByte(0);
			out.writeShort(320);
			out.writeShort(240);
			for (int j = 2; j < LAYOUTS[i].length; j++) {
				// A limit of 6 keeps name, text, selectable and color together in f[5], so commas
				// inside the text survive the split.
				String[] f = LAYOUTS[i][j].split(",", 6);
				// 文本里可以有逗号（下拉框的选项），最后两项是可选中与颜色
				String rest = f[5];
				// Take 'music,是,否,,1,16777215'. c0 falls after music, c1 before the 1 and c2
				// before the color. This gives name music, text '是,否,', selectable '1' and color
				// 16777215.
				int c2 = rest.lastIndexOf(','), c1 = rest.lastIndexOf(',', c2 - 1), c0 = rest.indexOf(',');
				out.writeUTF(f[0]);
				for (int k = 1; k <= 4; k++)
					out.writeShort(Integer.parseInt(f[k]));
				out.writeUTF(rest.substring(0, c0));
				out.writeUTF(rest.substring(c0 + 1, c1));
				out.writeUTF("");
				out.writeInt(0);
				// Only the single character after c1 is tested, so any value other than '1' means
				// the component is not selectable.
				out.writeBoolean(rest.charAt(c1 + 1) == '1');
				// This flag is true only for ComboBox rows, and the byte written near the end is 1
				// only for Button rows.
				out.writeBoolean(f[0].equals("ComboBox"));
				out.writeInt(Integer.parseInt(rest.substring(c2 + 1)));
				out.writeInt(0);
				out.writeInt(8421504);
				out.writeInt(16776960);
				out.writeShort(0);
				out.writeUTF("");
				out.writeUTF("");
				out.writeShort(0);
				out.writeShort(0);
				out.writeByte(f[0].equals("Button") ? 1 : 0);
				out.writeByte(0);
			}
			out.writeUTF("");
			out.close();
		}
	}
}
