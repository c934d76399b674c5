/*
 * MIDlet entry point that hands its whole lifecycle to one GameScreen. The first startApp call
 * starts the game and later calls resume it. pauseApp hides it and destroyApp releases its
 * resources.
 */
package com.ixtatec.fastfurious63d;

import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen;

public class FastFurious63D extends MIDlet
{
	private GameScreen game;
	private boolean started = false;
	
	public FastFurious63D()
	{		
        game = new GameScreen(this);              
        started = false;
	}

	protected void destroyApp(boolean unconditional)
	{	
		game.releaseResources();		
	}
	
	protected void pauseApp()
	{
		game.hideNotify();
	}
	
	protected void startApp()
	{
		try
		{
			if (started == false)
			{
				started = true;
				
				game.startGame();								
			}
			else
			{				
				game.showNotify();
			}
		}
        catch (Error e) 
        {
        	System.out.println(e);
           	notifyDestroyed();
        }
        catch (Exception e) 
        {
        	System.out.println(e);
           	notifyDestroyed();
        }
	}
}
