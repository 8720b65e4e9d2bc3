package edu.calvevio.ikcap.KP;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class SettingsFrame implements ActionListener {

	/**
	 * Used to list all the options
	 */
	ActionRow[] actions;

	/**
	 * The frame onscreen
	 */
	JFrame settings;

	/**
	 * Key is the name of the field whose possible values are given.
	 */
	HashMap<String, Vector<Object>> possibleValues = new HashMap<String, Vector<Object>>();
	
	String[] defaultButtons = {"OK","Apply","Cancel"};

	/**
	 * @param target
	 *            The object whose fields are configured in such a frame, like a
	 *            propertychangelistener
	 * @param actionStrings
	 *            Options the user can choose, consisting of a displayed name
	 *            and a field name (alternating entries)
	 * @param title
	 *            Title of frame
	 */
	public void settings(Object target, String[] actionStrings, String title) {
		createFrame(target, actionStrings, title, defaultButtons);
	}

	public void settings(Object target, String[] actionStrings, String title, String[] buttons) {
		createFrame(target, actionStrings, title, buttons);
		
	}

	void createFrame(Object target, String[] actionStrings, String title, String[] buttons) {
		settings = new JFrame(title);
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		JPanel buttonPanel = new JPanel();
		JPanel stuffPanel = new JPanel();
		stuffPanel.setLayout(new BoxLayout(stuffPanel, BoxLayout.Y_AXIS));

		// Create rows
		if (actionStrings == null) {
			System.out.println("ActionStrings is null");
			return;
		}
		// Entries are read in pairs of display name and field name. A "--" divider consumes a pair
		// but creates no row, so unused slots stay null at the end.
		actions = new ActionRow[actionStrings.length / 2];
		int actionRowIndex = 0;

		for (int i = 0; i < actionStrings.length; i += 2) {
			// A divider still needs a second entry, because the loop steps by two.
			if (actionStrings[i].equals("--")) {
				System.out.println("Adding divider");
				JPanel blankPanel = new JPanel();
				blankPanel.add(new JLabel("--"));
				stuffPanel.add(blankPanel);
			} else {
				actions[actionRowIndex] = new ActionRow(actionStrings[i],
						actionStrings[i + 1], target);
				stuffPanel.add(actions[actionRowIndex]);
				actionRowIndex++;
			}

		}
		JScrollPane sp = new JScrollPane(stuffPanel);
		p.add(sp);

		// Now add the buttons at the bottom
		for (String name : buttons) {
			JButton b = new JButton(name);
			buttonPanel.add(b);
			b.addActionListener(this);
			p.add(buttonPanel);
		}

		settings.getContentPane().add(p);
		settings.pack();
		settings.setVisible(true);

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// OK and Apply push every row's value into its field; Apply then calls the overridable hook.
		if (e.getActionCommand().equals("OK") || e.getActionCommand().equals("Apply")) {
			for (int i = 0; i < actions.length; i++) {
				// Dividers leave unused slots at the end of the array
				if (actions[i] != null) {
					actions[i].actionPerformed(e);
				}
			}
		}
		if (e.getActionCommand().equals("OK")) {
			okPostProcessing();
			settings.dispose();
		} else if (e.getActionCommand().equals("Cancel")) {
			settings.dispose();
		} else if (e.getActionCommand().equals("Apply")) {
			apply();
		} else {
			System.out.println("Unused action: " + e.getActionCommand());
		}
	}

	public void setPossibleValues(String field, Vector<Object> values) {
		possibleValues.put(field, values);
	}

	public void setPossibleValues(String field, Object[] values) {
		Vector<Object> v = new Vector<Object>();
		for (Object o : values) {
			v.add(o);
		}
		setPossibleValues(field, v);
	}

	public Vector<Object> getPossibleValues(String field) {
		return possibleValues.get(field);
	}
	
	/**
	 * Override for processing to perform if 'apply' is clicked
	 */
	public void apply() {}

	/**
	 * Override for post-processing to handle OK or enter
	 */
	public void okPostProcessing() {
	}

	class ActionRow extends JPanel implements ActionListener {
		static final long serialVersionUID = 1L;

		String name;

		/**
		 * This might name a HashMap field, see key
		 */
		String fieldName = null;

		String typeName = null;

		Field field = null;

		Object target;

		JTextField jt = null;

		JComboBox jcb = null;

		Object value;

		/**
		 * The key of a hash map in the given field
		 */
		Object key = null;

		public ActionRow(String lname, double initialValue) {
			name = lname;
			add(new JLabel(name));
			jt = new JTextField(10);
			jt.setText(initialValue + "");
			add(jt);
			jt.addActionListener(this);
		}

		/**
		 * Stores the target and field name; displays appropriate stuff from
		 * JComboBoxes in SetPossibleValues
		 * 
		 * @param lname
		 * @param passedFieldName
		 * @param passedTarget
		 */
		public ActionRow(String lname, String passedFieldName, Object passedTarget) {
			name = lname;
			fieldName = passedFieldName;
			target = passedTarget;
			boolean showField = true;
			
			// A name like "a//b" follows public field a of the target and then uses b on that
			// object, each lookup in the class of the object reached so far. A failure leaves the
			// remaining text as the field name.
			while(fieldName.contains("//")) {
				// OK, get the subfield
				String subField = fieldName.substring(0, fieldName.indexOf("//"));
				try {
					field = target.getClass().getField(subField);
					target = field.get(target);
					// Now, move first field name
					fieldName = fieldName.substring(fieldName.indexOf("//") + 2);
				} catch (Exception e) {
					System.err.println("Failed to read subfield "
							+ subField);
					break;
				}
			}

			// A "." splits the name left after any "//" walk into a HashMap field and its key.
			if (fieldName.contains(".")) {
				key = fieldName.substring(fieldName.indexOf(".") + 1);
				fieldName = fieldName.substring(0,
						fieldName.indexOf("."));
			}
			try {
				field = target.getClass().getField(fieldName);
				typeName = field.getType().getName();

				add(new JLabel(name));
				Object curVal = "";
				if ("double".equals(typeName)) {
					curVal = field.getDouble(target);
				} else if ("int".equals(typeName)) {
					curVal = field.getInt(target);
				} else if ("boolean".equals(typeName)) {
					Vector<Object> booleanVector = new Vector<Object>();
					booleanVector.add(true);
					booleanVector.add(false);
					// Boolean fields always get a true/false combo box, registered under the bare
					// field name.
					possibleValues.put(fieldName, booleanVector);
					curVal = field.getBoolean(target);
				} else if ("java.util.HashMap".equals(typeName)) {
					// A map field with no key expands into one child row per key, sorted by key.
					// No input control is shown for the map itself.
					if (key == null) {
						// Create a bunch of ActionRows, one per key
						setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
						List<String> keys = new ArrayList(
								((HashMap) field.get(target)).keySet());
						Collections.sort(keys);
						for (Object key : keys) {
							System.out.println("Adding for " + fieldName + "."
									+ key);
							add(new ActionRow(name + ": " + key, fieldName
									+ "." + key, target));
						}
						showField = false;
					} else {
						curVal = ((HashMap) field.get(target)).get(key);
					}
				}else {
					curVal = field.get(target);
				}
				// Possible values are looked up by the full passed name, so a combo box appears
				// only when registered under that exact string. Combo boxes must be registered
				// before the frame is built.
				if (showField && !possibleValues.containsKey(passedFieldName)) {
					jt = new JTextField(10);
					jt.setText(curVal == null ? "" : curVal.toString());
					add(jt);
					jt.addActionListener(this);
				} else if (showField){
					jcb = new JComboBox(possibleValues.get(passedFieldName));
					jcb.setSelectedItem(curVal);
					add(jcb);
					jcb.addActionListener(this);

				}

			} catch (Exception e) {
				System.err.println("Caught " + e);
				if(target == null) {
					System.err.println("Target was null, field" + passedFieldName);
				} else {
					System.err.println("Class was " + target.getClass());
					e.printStackTrace();
				}
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				if (jt != null) {
					value = jt.getText();
				} else if (jcb != null) {
					value = jcb.getSelectedItem();
				}
			} catch (NumberFormatException e1) {
				// Don't assign, just leave it be
			}

			localAction();
		}

		public void localAction() {
			if (field != null) {
				try {
					// Once field has been gotten, we can tell if it's the proper
					// type
					if ("double".equals(typeName)) {
						// Text is parsed according to the field's declared primitive type. Invalid
						// input leaves the field unchanged.
						field.setDouble(target, Double.parseDouble(value
								.toString()));
					} else if ("int".equals(typeName)) {
						field.setInt(target, Integer.parseInt(value.toString()));
					} else if ("boolean".equals(typeName)) {
						field.setBoolean(target, Boolean.parseBoolean(value
								.toString()));
					} else if ("long".equals(typeName)) {
						field.setLong(target, Long.parseLong(value.toString()));
					} else if ("float".equals(typeName)) {
						field.setFloat(target, Float.parseFloat(value.toString()));
					} else if ("java.lang.Integer".equals(typeName)) {
						field.set(target, Integer.valueOf(value.toString()));
					} else if ("java.lang.Double".equals(typeName)) {
						field.set(target, Double.valueOf(value.toString()));
					} else if ("java.util.HashMap".equals(typeName) && key == null) {
						// the map's own row commits the rows of its keys
						for (Component c : getComponents())
							if (c instanceof ActionRow) ((ActionRow) c).actionPerformed(null);
					} else if ("java.util.HashMap".equals(typeName)) {
						((HashMap)field.get(target)).put(key, value);
					} else {
						field.set(target, value);
					}
				} catch (Exception e2) {
					System.err.println("Could not set " + name + " to " + value + ": " + e2);
				}
			}
		}

	}

}
