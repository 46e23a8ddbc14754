/*
 * Single-method callback that receives the selected AlteTraSenceMode.
 */
package tv.altetra.abviewer.object;

public interface IPPCamAdvanceModeListener
{
	//选中某个高级模式的回调
	public void onAdvanceSenceModeSelectedListener(AlteTraSenceMode mode);
}
