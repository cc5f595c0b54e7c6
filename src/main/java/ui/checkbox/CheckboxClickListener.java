/*
 * On each click, calls setChecked with the negation of the checkbox's f field, then passes the
 * checkbox and f, read again after setChecked, to g.onCheckedChanged.
 */
package ui.checkbox;

import android.view.View;

import com.github.angads25.filepicker.widget.MaterialCheckbox;

public class CheckboxClickListener implements View.OnClickListener {

  public final MaterialCheckbox checkbox;

  /**
   * Convenience constructor.
   * @param checkbox Checkbox.
   */
  public CheckboxClickListener(MaterialCheckbox checkbox) {
    this.checkbox = checkbox;
  }

  @Override
  public void onClick(View view) {
    checkbox.setChecked(!checkbox.f);
    checkbox.g.onCheckedChanged(
        checkbox,
        checkbox.f
    );
  }
}
