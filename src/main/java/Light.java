/*
 * Sets FunLight region 2 to color 0 and takes control of it.
 */
import com.motorola.funlight.FunLight;
import com.motorola.funlight.Region;

public class Light
{
	public static void light()
	{
		Region region = FunLight.getRegion(2);
		region.setColor(0);
		region.getControl();
	}
}
