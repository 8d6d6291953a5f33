package app.data;

import java.util.Date;

/**
 * Holds a start and end Date in final fields, stored exactly as given, with no ordering check.
 */
public class DateRange {
    public final Date startDate;
    public final Date endDate;

    public DateRange(Date startDate, Date endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }
}
