/*
 * Content-difference check limited to the bill code "E".
 */
package kd.macc.cad.business.check;

public class MatUseCollectContentDiffCheckAction extends BaseContentDiffCheckAction{

	@Override
	public String[] getCheckBills() {
		return new String[]{"E"};
	}
}
