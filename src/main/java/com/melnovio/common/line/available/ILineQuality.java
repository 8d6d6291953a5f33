/*
 * Exposes sets of line ids grouped by category, a total line count, per-line ping time by id, and
 * a total time.
 */
package com.melnovio.common.line.available;

import java.util.Set;

public interface ILineQuality {
    public Set<Integer> getAllExcludeLine();

    public Set<Integer> getAllCanceledLine();

    public Set<Integer> getAllAvailableLine();

    public Set<Integer> getReleaseAvailable();

    public Set<Integer> getAllHttpExcludeLine();

    public Set<Integer> getReleaseExclude();

    public int getTotalLine();

    public Long getPingTime(int lineId);

    public long getTotalTime();
}
