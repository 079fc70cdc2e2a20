/*
 * Renders an RGB image for a computed object, writes it as PNG to a session temp file and returns
 * that file's absolute path. The type and parameter tests ignore case. Any failure while drawing
 * or writing is logged and gives null.
 */
package Telbetix.smeui.uiimage;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.TelbetixFormatUtility;
import Telbetix.smeui.uimainmodule.MainGuiFrame;

import com.lowagie.text.pdf.Barcode128;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * Draws the image of an object whose image is computed: a colour (J1 COL) as a filled square, a
 * barcode (J4 BRC) of its code, a number (NR) as its digits. Other computed images (charts, FUN
 * images) have no drawing here: null.
 */
public class UICalculatedImageProducer {

	public String getImagePath(Oggetto aOggetto) {
		try {
			BufferedImage vImage;
			if ("J1".equalsIgnoreCase(aOggetto.getTipo()) && "COL".equalsIgnoreCase(aOggetto.getParametro())) {
				// A 16x16 square in the colour decoded from the object code.
				vImage = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
				Graphics2D vG = vImage.createGraphics();
				vG.setColor(TelbetixFormatUtility.colorCodeToColorObj(aOggetto.getCodice()));
				vG.fillRect(0, 0, 16, 16);
				vG.dispose();
			} else if ("J4".equalsIgnoreCase(aOggetto.getTipo()) && "BRC".equalsIgnoreCase(aOggetto.getParametro())) {
				Barcode128 vCode = new Barcode128();
				vCode.setCode(aOggetto.getCodice());
				Image vAwt = vCode.createAwtImage(Color.BLACK, Color.WHITE);
				// Copies the AWT barcode into an RGB buffer that ImageIO can write; the height
				// floor of 1 avoids the zero size that BufferedImage rejects.
				vImage = new BufferedImage(vAwt.getWidth(null), Math.max(1, vAwt.getHeight(null)), BufferedImage.TYPE_INT_RGB);
				Graphics2D vG = vImage.createGraphics();
				vG.drawImage(vAwt, 0, 0, null);
				vG.dispose();
			} else if ("NR".equalsIgnoreCase(aOggetto.getTipo())) {
				// 8 pixels per character, at least 8: code "1234" gives a 32x16 image, an empty
				// code gives 8x16.
				vImage = new BufferedImage(Math.max(8, 8 * aOggetto.getCodice().length()), 16, BufferedImage.TYPE_INT_RGB);
				Graphics2D vG = vImage.createGraphics();
				vG.setColor(Color.WHITE);
				// White is painted first because a new TYPE_INT_RGB buffer starts black.
				vG.fillRect(0, 0, vImage.getWidth(), 16);
				vG.setColor(Color.BLACK);
				// The baseline at y=13 keeps the digits inside the 16-pixel height.
				vG.drawString(aOggetto.getCodice(), 0, 13);
				vG.dispose();
			} else {
				// Other kinds return here, before any temp file is created.
				return null;
			}
			File vFile = FileUtility.createTempFile(MainGuiFrame.getServerSessionID(), "IMG", "calc_", ".png");
			ImageIO.write(vImage, "png", vFile);
			return vFile.getAbsolutePath();
		} catch (Exception ex) {
			LogManager.error("Immagine calcolata non prodotta per " + aOggetto, ex);
			return null;
		}
	}
}
