/*
 * Shows a dialog holding an integer spinner and an ok button, and writes each spinner change into
 * a numeric public field of a target object through reflection. Constructors set minValue and,
 * when given a field, read its current value as the start before makeDialog builds and shows the
 * window. Each change then stores stateValue, writes it via localStateChanged and calls the
 * afterStateChanged hook.
 */
package edu.calvevio.ikcap.KP;

import edu.calvevio.ikcap.KP.graph.KPGraph;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SpinDialog 
	extends JDialog
	implements ChangeListener, ActionListener {

	static final long serialVersionUID = 1L;

	JSpinner s;
	public int stateValue = 0;
	public int minValue = 0;
	public int initialValue = 0;
	public Field field = null; // which field of target we are reading/writing to
	/**
	 * Set only by setInitialValueFromField; localStateChanged matches against it, so an empty name
	 * means nothing is written.
	 */
	public String fieldTypeName = "";
	public Object target = null;
	
	public SpinDialog(String title, int initialValue, Object g) {
		makeDialog(title, initialValue, g);
	}
	
	public SpinDialog(String title, int initialValue, int new_minValue, Object g) {
		minValue = new_minValue;
		makeDialog(title, initialValue, g);
	}

	public SpinDialog(String title, String fieldName, int new_minValue, Object g) {
		minValue = new_minValue;
		try {
			// getField finds public fields only; if the lookup fails, field stays null, the
			// spinner starts at 0 and changes are not written back.
			field = g.getClass().getField(fieldName);
			// assure that double are handled as ints...
			setInitialValueFromField(g);
		} catch (Exception e) { }
		makeDialog(title, initialValue, g);
	}

	public SpinDialog(String title, Field passedField, int new_minValue, Object g) {
		minValue = new_minValue;
		field = passedField;
		// assure that double are handled as ints...
		setInitialValueFromField(g);
		makeDialog(title, initialValue, g);
	}
	
	/**
	 * Truncates fractional types to int: a double 3.7 starts the spinner at 3. Other field types
	 * leave initialValue at 0.
	 */
	public void setInitialValueFromField(Object g) {
		try {
			fieldTypeName = field.getType().getName();
			if ("double".equals(fieldTypeName))
				initialValue = (int) field.getDouble(g);
			else if ("int".equals(fieldTypeName))
				initialValue = field.getInt(g);
			else if ("long".equals(fieldTypeName))
				initialValue = (int) field.getLong(g);
			else if ("float".equals(fieldTypeName))
				initialValue = (int) field.getFloat(g);
		} catch (Exception e) {
			System.err.println("Slider caught " + e);
		}
		
	}

	public void makeDialog(String title, int initialValue, Object g) {

		target = g;
		
		JPanel p = new JPanel();
		setContentPane(p);

		SpinnerNumberModel snm = new SpinnerNumberModel();
		// Lowers the minimum to the start value, e.g. start 2 with minimum 5 allows 2 upward; no
		// maximum is set.
		if (initialValue < minValue)
			minValue = initialValue;
		snm.setValue(new Integer(initialValue));
		snm.setMinimum(new Integer(minValue));

		s = new JSpinner(snm);
		s.addChangeListener(this);
		p.add(s);

		JButton ok = new JButton("ok");
		ok.setActionCommand("ok");
		ok.addActionListener(this);
		p.add(ok);

		setTitle(title);
		pack();
		setVisible(true);
		
	}

	public void stateChanged(ChangeEvent e) {
		stateValue = ((Integer) s.getModel().getValue()).intValue();
		localStateChanged();
		afterStateChanged();
	}

	/**
	 * Values were already written on each change, so ok only hides the dialog.
	 */
	public void actionPerformed(ActionEvent e) {
		if ("ok".equals(e.getActionCommand()))
			setVisible(false);
	}
	
	public Object targetSpinObject() {
		return target;
	}

	public void localStateChanged() {
		if (field != null) {
			// Going through targetSpinObject lets a subclass redirect the writes; the int widens
			// to the field's type.
			target = targetSpinObject();
			try {
				if ("double".equals(fieldTypeName))
					field.setDouble(target, stateValue);				
				else if ("int".equals(fieldTypeName))
					field.setInt(target, stateValue);				
				else if ("long".equals(fieldTypeName))
					field.setLong(target, stateValue);				
				else if ("float".equals(fieldTypeName))
					field.setFloat(target, stateValue);
				if (target instanceof KPGraph) {
					KPGraph g = (KPGraph) target;
					// A KPGraph records each changed field name once.
					if (!(g.changedFields.contains(field.getName())))
						g.changedFields.add(field.getName());
				}					
			} catch (Exception e) {
				System.err.println("Slider caught " + e);
			}
		}
	}

	public void afterStateChanged() { }

}
