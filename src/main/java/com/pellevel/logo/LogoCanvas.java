package com.pellevel.logo;

import com.pellevel.ui.BaseCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen: the logo centred on white for about two seconds. run() returns when the time is
 * up, so its caller goes on to the game only then.
 */
public final class LogoCanvas extends BaseCanvas implements Runnable {

    private Image logo;

    public LogoCanvas() {
        try {
            logo = Image.createImage("/res/logo.png");
        } catch (Exception e) {
        }
    }

    public final void run() {
        repaint();
        try {
            Thread.sleep(2000);
        } catch (Exception e) {
        }
    }

    protected final void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (logo != null) {
            g.drawImage(logo, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
