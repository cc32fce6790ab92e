/*
 * Selects a spinner item by the text of its value and builds number strings for spinner adapters.
 */
package com.bribetor.misc;

import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

public class SpinnerUtils {
    public static void setSpinnerValue(Spinner spinner, int value)
    {
        SpinnerAdapter adapter=spinner.getAdapter();
        for (int iPos=0;iPos<adapter.getCount();iPos++)
            if (Integer.parseInt(adapter.getItem(iPos).toString())==value)
            {
                spinner.setSelection(iPos);
                return;
            }
        // When no item matches, the first item is selected.
        spinner.setSelection(0);
    }

    public static void setSpinnerValue(Spinner spinner, String value)
    {
        SpinnerAdapter adapter=spinner.getAdapter();
        for (int iPos=0;iPos<adapter.getCount();iPos++)
            if (adapter.getItem(iPos).toString().equals(value))
            {
                spinner.setSelection(iPos);
                return;
            }

        spinner.setSelection(0);
    }

    public static String[] createSequenceArray(int fromInt, int toInt, int jump)
    {
        List<String> sequenceArray = new ArrayList<>();
        // Example: (5, 20, 5) gives 5, 10, 15, 20, with toInt included. With jump 0 the loop never
        // ends.
        for (int i=fromInt;i<=toInt;i=i+jump)
        {
            sequenceArray.add(String.valueOf(i));
        }
        //noinspection ToArrayCallWithZeroLengthArrayArgument
        return sequenceArray.toArray(new String[0]);
    }
}
