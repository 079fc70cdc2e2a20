/*
 * Wraps another TelbetixObject and forwards each member declared here to it through getWrapped(),
 * so reads, writes, type checks, formatting, comparison and change events all act on the wrapped
 * instance. The wrapper's own inherited state, set up by the implicit superclass constructor, is
 * never read or written by these overrides. An inherited member that is not overridden here runs
 * the superclass implementation against the wrapper itself, not the wrapped object.
 */
package it.zenviro.transformer.smeupobj;

import java.beans.PropertyChangeEvent;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Date;

public class TelbetixObjectWrapper extends TelbetixObject {

	private static final long serialVersionUID = 1L;
	/**
	 * The delegate for every forwarding method. It is fixed at construction and cannot be replaced
	 * afterwards.
	 */
	private final TelbetixObject wrapped;

	/**
	 * Stores the delegate without a null check. With null, every forwarding call throws
	 * NullPointerException when first used, not here.
	 */
	public TelbetixObjectWrapper(TelbetixObject wrapped) {
		this.wrapped = wrapped;
	}

	/**
	 * All forwarding goes through this accessor instead of the field, so a subclass that overrides
	 * it redirects every call at once.
	 */
	public TelbetixObject getWrapped() {
		return wrapped;
	}
	
	public String getFormula() {
		return getWrapped().getFormula();
	}

	public void setFormula(String formula) {
		getWrapped().setFormula(formula);
	}

	public int getMinimumScale() {
		return getWrapped().getMinimumScale();
	}

	public void setMinimumScale(int minimumScale) {
		getWrapped().setMinimumScale(minimumScale);
	}

	public Date asDate() {
		return getWrapped().asDate();
	}

	public LocalDate asLocalDate() {
		return getWrapped().asLocalDate();
	}

	public LocalTime asLocalTime() {
		return getWrapped().asLocalTime();
	}

	public BigDecimal asNumber() {
		return getWrapped().asNumber();
	}

	public BigDecimal asNumberOrNullIfEmptyCode() {
		return getWrapped().asNumberOrNullIfEmptyCode();
	}

	public boolean canBeDecoded() {
		return getWrapped().canBeDecoded();
	}

	public boolean cantHaveIcon() {
		return getWrapped().cantHaveIcon();
	}

	/**
	 * The copy is whatever the wrapped object's clone produces, not a new wrapper around it.
	 */
	public TelbetixObject clone() {
		return getWrapped().clone();
	}

	/**
	 * The wrapped object is the receiver of the comparison, and o is passed through as given,
	 * whether or not it is a wrapper.
	 */
	public int compareTo(TelbetixObject o) {
		return getWrapped().compareTo(o);
	}

	public int decimalDigitsNumber() {
		return getWrapped().decimalDigitsNumber();
	}

	/**
	 * The wrapped object alone decides equality, so wrapper.equals(x) gives the same answer as
	 * wrapped.equals(x). hashCode is forwarded too, so the two stay consistent for hash-based
	 * collections.
	 */
	public boolean equals(Object obj) {
		return getWrapped().equals(obj);
	}

	public String getAsPrimitiveLiteral() {
		return getWrapped().getAsPrimitiveLiteral();
	}

	public String getCanonicalForm() {
		return getWrapped().getCanonicalForm();
	}

	public String getCellTooltip() {
		return getWrapped().getCellTooltip();
	}

	public String getCodice() {
		return getWrapped().getCodice();
	}

	public Character getDecimalSeparator() {
		return getWrapped().getDecimalSeparator();
	}

	public String getDefaultFUN() {
		return getWrapped().getDefaultFUN();
	}

	public String getExec() {
		return getWrapped().getExec();
	}

	public String getFld() {
		return getWrapped().getFld();
	}

	public Character getGroupingSeparator() {
		return getWrapped().getGroupingSeparator();
	}

	public String getGrp() {
		return getWrapped().getGrp();
	}

	public String getI() {
		return getWrapped().getI();
	}

	public String getIconName() {
		return getWrapped().getIconName();
	}

	public String getImageExternalURL() {
		return getWrapped().getImageExternalURL();
	}

	public String getImageName() {
		return getWrapped().getImageName();
	}

	public String getLeaf() {
		return getWrapped().getLeaf();
	}

	public String getNome() {
		return getWrapped().getNome();
	}

	public String getParametro() {
		return getWrapped().getParametro();
	}

	public TelbetixClass getTelbetixClass() {
		return getWrapped().getTelbetixClass();
	}

	public String getStyle() {
		return getWrapped().getStyle();
	}

	public String getTesto() {
		return getWrapped().getTesto();
	}

	public String getTipo() {
		return getWrapped().getTipo();
	}

	public int hashCode() {
		return getWrapped().hashCode();
	}

	public boolean hasIcon() {
		return getWrapped().hasIcon();
	}

	public boolean hasImage() {
		return getWrapped().hasImage();
	}

	public boolean hasObjectNavigation() {
		return getWrapped().hasObjectNavigation();
	}

	public boolean hasRightButton() {
		return getWrapped().hasRightButton();
	}

	public boolean hasTextcode() {
		return getWrapped().hasTextcode();
	}

	public boolean isBar() {
		return getWrapped().isBar();
	}

	public boolean isBoolean() {
		return getWrapped().isBoolean();
	}

	public boolean isButton() {
		return getWrapped().isButton();
	}

	public boolean isCodVer() {
		return getWrapped().isCodVer();
	}

	public boolean isColor() {
		return getWrapped().isColor();
	}

	public boolean isDate() {
		return getWrapped().isDate();
	}

	public boolean isDisableChangeListener() {
		return getWrapped().isDisableChangeListener();
	}

	public boolean isEmpty() {
		return getWrapped().isEmpty();
	}

	public boolean isExternalImage() {
		return getWrapped().isExternalImage();
	}

	public boolean isFile() {
		return getWrapped().isFile();
	}

	public boolean isGraph() {
		return getWrapped().isGraph();
	}

	public boolean isImage() {
		return getWrapped().isImage();
	}

	public boolean isJLTelbetixObject() {
		return getWrapped().isJLTelbetixObject();
	}

	public boolean isMemo() {
		return getWrapped().isMemo();
	}

	public boolean isNumber() {
		return getWrapped().isNumber();
	}

	public boolean isObject() {
		return getWrapped().isObject();
	}

	public boolean isOggetto() {
		return getWrapped().isOggetto();
	}

	public boolean isPassword() {
		return getWrapped().isPassword();
	}

	public boolean isPositiveNumber() {
		return getWrapped().isPositiveNumber();
	}

	public boolean isProgressBar() {
		return getWrapped().isProgressBar();
	}

	public boolean isRadio() {
		return getWrapped().isRadio();
	}

	public boolean isText() {
		return getWrapped().isText();
	}

	public boolean isTime() {
		return getWrapped().isTime();
	}

	public boolean isWebIco() {
		return getWrapped().isWebIco();
	}

	public boolean isWebLink() {
		return getWrapped().isWebLink();
	}

	public boolean objHasImageBadge() {
		return getWrapped().objHasImageBadge();
	}

	/**
	 * Events go straight to the wrapped object's handling. The disable flag set through
	 * setDisableChangeListener is likewise the wrapped object's, and the wrapper keeps no listener
	 * state of its own.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		getWrapped().propertyChange(evt);
	}

	public DecimalFormat retrieveOrCreateDecimalFormat() {
		return getWrapped().retrieveOrCreateDecimalFormat();
	}

	public String getTimePattern() {
		return getWrapped().getTimePattern();
	}

	public String getTimeColonPattern() {
		return getWrapped().getTimeColonPattern();
	}

	public void setBigDecimalInternalValue(BigDecimal bigDecimalInternalValue) {
		getWrapped().setBigDecimalInternalValue(bigDecimalInternalValue);
	}

	/**
	 * Setters change the wrapped object in place. Every wrapper built around the same instance,
	 * and any code holding that instance directly, sees the new value.
	 */
	public void setCodice(String codice) {
		getWrapped().setCodice(codice);
	}

	public void setCodiceFromNumber(BigDecimal v) {
		getWrapped().setCodiceFromNumber(v);
	}

	public String bigDecimalToString(BigDecimal v) {
		return getWrapped().bigDecimalToString(v);
	}

	public void setDecimalSeparator(Character decimalSeparator) {
		getWrapped().setDecimalSeparator(decimalSeparator);
	}

	public void setDisableChangeListener(boolean disableChangeListener) {
		getWrapped().setDisableChangeListener(disableChangeListener);
	}

	public void setExec(String exec) {
		getWrapped().setExec(exec);
	}

	public void setFld(String fld) {
		getWrapped().setFld(fld);
	}

	public void setGroupingSeparator(Character groupingSeparator) {
		getWrapped().setGroupingSeparator(groupingSeparator);
	}

	public void setGrp(String grp) {
		getWrapped().setGrp(grp);
	}

	public void setI(String i) {
		getWrapped().setI(i);
	}

	public void setLeaf(String leaf) {
		getWrapped().setLeaf(leaf);
	}

	public void setNome(String nome) {
		getWrapped().setNome(nome);
	}

	public void setTelbetixClass(TelbetixClass telbetixClass) {
		getWrapped().setTelbetixClass(telbetixClass);
	}

	public void setStyle(String style) {
		getWrapped().setStyle(style);
	}

	public void setTesto(String testo) {
		getWrapped().setTesto(testo);
	}

	/**
	 * toString is forwarded as well, so printed output shows the wrapped object's text with no
	 * sign of the wrapper.
	 */
	public String toString() {
		return getWrapped().toString();
	}

	public String getValueFromProgressBar() {
		return getWrapped().getValueFromProgressBar();
	}

	public boolean hasI() {
		return getWrapped().hasI();
	}
	
}
