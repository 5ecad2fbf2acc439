// Stand-in for the Cosmic platform's kd.bos.schedule.api.JobType (written from this project's callers).
package kd.bos.schedule.api;

public enum JobType {
    BIZ
}
