/*
 * Keeps every stored job booking in memory, split into an active map and a non-active map, and
 * mirrors each change into the "JobBookings" table through DatabaseHelper. Each Job is kept in the
 * table as the string Serializer produces, and is deserialized again when loading. getInstance
 * builds the single instance and loads it once. After that, insert, update and the delete methods
 * change the database row first and then the matching map. A job whose status is 7 or 6 belongs in
 * the non-active map; any other status keeps it active.
 */
package com.seldalio.job;

import com.seldalio.seldalioShared.SeldalioSharedApplication;
import com.seldalio.utils.DatabaseHelper;
import com.seldalio.utils.LOG;
import com.seldalio.utils.Serializer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JobBookings {

    /**
     * Lazily created by getInstance; there is no synchronization, so the first call is expected
     * from one thread.
     */
    private static JobBookings jobBookings = null;
    private Map<Integer, String> jobsStrings = null;
    private final DatabaseHelper dbHelper = DatabaseHelper.getInstance();
    private Map<Integer, Job> activeJobs = new LinkedHashMap<Integer, Job>();
    private Map<Integer, Job> nonActiveJobs = new LinkedHashMap<Integer, Job>();

    /**
     * load runs only when the instance is first created, so rows written to the table by other
     * code later are not picked up.
     */
    public static JobBookings getInstance() {
        if (jobBookings == null) {
            jobBookings = new JobBookings();
            jobBookings.load();
        }
        return jobBookings;

    }

    private JobBookings() {
    }

    /**
     * Only the map named by active is touched, but the table row is deleted either way.
     */
    public void delete(int id, boolean active) {
        if (active)
            activeJobs.remove(id);
        else
            nonActiveJobs.remove(id);

        dbHelper.delete("JobBookings", id);
    }

    public void deleteAll() {
        activeJobs.clear();
        nonActiveJobs.clear();

        dbHelper.deleteAll("JobBookings");
    }

    /**
     * Deletes the table rows one id at a time, then empties the map; active jobs are left alone.
     */
    public void deleteAllNonActiveJobs() {
        for (Map.Entry<Integer, Job> entry : nonActiveJobs.entrySet()) {
            dbHelper.delete("JobBookings", entry.getKey());
        }
        nonActiveJobs.clear();
    }

    /**
     * Skips jobs with status 0, which getUnresolvedJob looks for instead.
     */
    public List<Integer> getActiveJobIds() {
        List<Integer> ajid = new ArrayList<Integer>();
        for (Map.Entry<Integer, Job> entry : activeJobs.entrySet()) {
            Job job = entry.getValue();
            if (job.jobStatus.status != 0)
                ajid.add(job.jobid);
        }
        return ajid;
    }

    // ids of active jobs that have no predicted route yet
    public List<Integer> getActiveJobRouteIds() {

        List<Integer> rjid = new ArrayList<Integer>();
        for (Map.Entry<Integer, Job> entry : activeJobs.entrySet()) {
            Job job = entry.getValue();
            if (!job.isPredictedRouteAvailable())
                rjid.add(job.jobid);
        }
        return rjid;
    }

    /**
     * Returns the field itself, and insert and update may replace that field with a new map, so a
     * reference taken earlier can stop reflecting later changes.
     */
    public Map<Integer, Job> getActiveJobs() {
        return activeJobs;
    }

    public int getActiveJobsCount() {
        return activeJobs.size();
    }

    public Map<Integer, Job> getNonActiveJobs() {
        return nonActiveJobs;
    }

    /**
     * Returns the first active entry in map order with status 0, or null when there is none;
     * newest inserted jobs come first.
     */
    public Map.Entry<Integer, Job> getUnresolvedJob() {
        Map.Entry<Integer, Job> unre = null;
        for (Map.Entry<Integer, Job> entry : activeJobs.entrySet()) {
            Job job = entry.getValue();
            if (job.jobStatus.status == 0) {
                unre = entry;
                break;
            }
        }
        return unre;
    }

    public int insert(Job job) {
        // Stays -1 if serialization fails or the database insert reports -1, and the maps are then
        // unchanged.
        int id = -1;
        String encJob = Serializer.serialize(job);
        if (encJob != null) {
            id = dbHelper.insert("JobBookings", "JobBookings", encJob);
            if (id != -1) {
                // newest job goes first
                Map<Integer, Job> temp = new LinkedHashMap<Integer, Job>();
                // Putting the new id first, then the old entries, gives order {8, 5, 3} after
                // inserting id 8 into {5, 3}.
                temp.put(id, job);
                temp.putAll(activeJobs);
                activeJobs = temp;
            }
        }
        return id;
    }

    public boolean isActiveJobLimitReached() {
        int limit = SeldalioSharedApplication.getInstance().activeJobLimit();
        // Counts every active job, including status 0 ones; with a limit of 3 and three active
        // jobs this is true.
        return (activeJobs.size() >= limit) ? true : false;
    }

    public void update(Job job, int id) {

        String encJob = Serializer.serialize(job);
        if (encJob != null) {
            int rows = dbHelper.updateRow("JobBookings", id, "JobBookings", encJob);
            // The maps change only when the database reports at least one updated row.
            if (rows > 0) {
                // statuses 7 and 6 move the job to the non-active list
                if ((job.jobStatus.status == 7) || (job.jobStatus.status == 6)) {
                    activeJobs.remove(id);
                    Map<Integer, Job> temp = new LinkedHashMap<Integer, Job>();
                    temp.put(id, job);
                    temp.putAll(nonActiveJobs);
                    nonActiveJobs = temp;
                } else
                    activeJobs.put(id, job);
            }
        }
    }

    /**
     * Yields null for a null string or when deserialization throws; the error is only logged.
     */
    private Job getJob(String encJob) {
        Job job = null;
        if (encJob != null) {
            try {
                job = (Job) Serializer.deserialize(encJob);
            } catch (Exception e) {
                LOG.e("Booker", "Error inJobBookings getJob: " + e.getMessage());
            }

        }
        return job;
    }

    private void load() {
        jobsStrings = dbHelper.getValues("JobBookings");
        // Both maps are cleared so a reload never keeps stale entries; rows that fail to
        // deserialize are skipped but stay in the table.
        activeJobs.clear();
        nonActiveJobs.clear();
        for (Map.Entry<Integer, String> entry : jobsStrings.entrySet()) {
            Integer key = entry.getKey();
            Job job = getJob(entry.getValue());
            if (job != null) {
                if ((job.jobStatus.status == 7) || (job.jobStatus.status == 6)) {
                    nonActiveJobs.put(key, job);
                } else
                    activeJobs.put(key, job);
            }
        }
    }

}
