package tcf;

import java.util.ArrayList;
import java.util.List;

class CrowdTargetting
{
	/** All predictors being weighted by this object. */
	List<PredictorInfo> m_predictorInfoList = new ArrayList<PredictorInfo>();

	/** Total of all PredictorInfo weight fields. */
	double m_total = 0;


	CrowdTargetting()
	{
		// copy stats shared between tcf objects
		if (StaticStore.get("PredictorInfoList") != null)
		{
			m_predictorInfoList = (List<PredictorInfo>)StaticStore.get("PredictorInfoList");
		}
		else
		{
			StaticStore.put("PredictorInfoList", m_predictorInfoList);
		}
	}


	void addPredictor(PredictorInfo pi)
	{
		m_predictorInfoList.add(pi);

		m_total += pi.getWeight();
	}

	/** Return list of predictors for iteration by wave. */
	List<PredictorInfo> getPredictorInfoList()
	{
		return m_predictorInfoList;
	}


}
