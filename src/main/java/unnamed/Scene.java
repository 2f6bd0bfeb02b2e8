/*
 * Declares the per-frame update and paint, state access, completion check and soft-key refresh
 * that scenes implement.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Scene
{
	public abstract void update();

	public abstract void paint( Graphics graphics );
	
	public abstract int getState();
	
	public abstract void setState( int state );
	
	public abstract boolean isFinished();

	public abstract void refreshSoftKeys();
}
