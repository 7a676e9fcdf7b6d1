/*
 * Detail of one program: type, name, image, URLs for description, category and manuscript, its
 * episode list and its charges. No field has a setter, so values come in only by reflection, such
 * as a JSON mapper. The episode list sits one level down in SeriesListDatas.list.
 */
package com.mimelor.xiaoyustory.datas;

import java.util.List;

public class DetailInfoDatas {
	private String returnCode;
	private String type;
	private String name;
	private String image;
	private String detailDescUrl;
	private String catetoryUrl;
	private String manuscriptUrl;
	private SeriesListDatas seriesList;
	private List<Charge> charge;

	public String getReturnCode() {
		return returnCode;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getImage() {
		return image;
	}

	public String getDetailDescUrl() {
		return detailDescUrl;
	}

	public String getCatetoryUrl() {
		return catetoryUrl;
	}

	public String getManuscriptUrl() {
		return manuscriptUrl;
	}

	public SeriesListDatas getSeriesList() {
		return seriesList;
	}

	public List<Charge> getCharge() {
		return charge;
	}

	/**
	 * Adds one nesting level: callers reach episodes through getSeriesList().getList(), and either
	 * step may be null.
	 */
	public static class SeriesListDatas {
		private List<SeriesList> list;

		public List<SeriesList> getList() {
			return list;
		}
	}
}
