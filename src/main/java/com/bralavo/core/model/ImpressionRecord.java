/*
 * Mutable holder of one ad's id, unit, new flag, status and time, filled through setters and
 * written as one impression row by ImpressionDao.insert. Fields stay null, false or 0 until they
 * are set.
 */
package com.bralavo.core.model;

/**
 * An ad kept by the last load of a slot, stored by ImpressionDao.
 */
public class ImpressionRecord {
    private String id;
    private String unitId;
    /**
     * Backs isNew; markNew can only turn it on, and nothing here turns it off.
     */
    private boolean fresh;
    private int status;
    private long timestamp;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    /**
     * Marks the record as new, i.e. not yet seen by the user.
     */
    public void markNew() {
        this.fresh = true;
    }

    public boolean isNew() {
        return fresh;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
