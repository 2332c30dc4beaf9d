// Stand-in for the host's combo field: items from the schema comment "-- @type <field> combo <value>=<title>;...".
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

	private final List<ValueMapItem> comboItems = new ArrayList<>();

	public List<ValueMapItem> getComboItems() {
		return comboItems;
	}

	public String getItemByName(String value) {
		for (ValueMapItem item : comboItems) {
			if (item.getValue().equals(value)) {
				return item.getName().getLocaleValue();
			}
		}
		return null;
	}
}
