/*
 * Shows an untitled form holding one date-only DateField, which starts at the given date; callers
 * change and read that date through setDate and getDate.
 */
package unnamed;

import java.util.Date;

import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;

public class BirthDateForm extends Form
{
    private DateField dateField;

    // Public methods
    // --------------

    public BirthDateForm(Date date)
    {
        super("");

        dateField =  new DateField("Enter your date of birth", DateField.DATE);
        this.append(dateField);
        dateField.setDate(date);
        // notifyStateChanged passes the initial date to the form's item state listener, if one is
        // set.
        dateField.notifyStateChanged();
    }

    public void setDate(Date date) {
    	dateField.setDate(date);
    }
    
    public Date getDate() {
    	return dateField.getDate();
    }
}
