// Stand-in for the Cosmic platform's kd.bos.service.TimeService (written from this project's callers).
package kd.bos.service;

/** The server clock service handed to filter builders; the stand-in filter builder needs nothing from it. */
public class TimeService {
}
