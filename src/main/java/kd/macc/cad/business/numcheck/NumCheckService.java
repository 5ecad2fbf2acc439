/*
 * Contract for a data check that returns a summary result DataSet and a detail result DataSet.
 */
package kd.macc.cad.business.numcheck;

import kd.bos.algo.DataSet;

/**
 * 数据核对service
 */
public interface NumCheckService {
    DataSet getTotalNumResultDs();
    DataSet getDetailConResultDs();
}
