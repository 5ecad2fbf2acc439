// Stand-in for the Cosmic platform's kd.bos.entity.operate.result.IOperateInfo (written from this project's callers).
package kd.bos.entity.operate.result;

public interface IOperateInfo {

    String getMessage();
}
