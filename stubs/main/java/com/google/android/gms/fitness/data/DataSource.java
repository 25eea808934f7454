/*
 * Stand-in for Google Fit's DataSource (sign-in service, not rebuilt): who produced a data set.
 */
package com.google.android.gms.fitness.data;

public final class DataSource {
	public static final int TYPE_RAW = 0;
	public static final int TYPE_DERIVED = 1;

	private final String appPackageName;
	private final DataType dataType;
	private final String name;
	private final int type;

	private DataSource(Builder b) {
		appPackageName = b.appPackageName;
		dataType = b.dataType;
		name = b.name;
		type = b.type;
	}

	public DataType getDataType() {
		return dataType;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public String getAppPackageName() {
		return appPackageName;
	}

	@Override
	public String toString() {
		return "DataSource{" + (type == TYPE_RAW ? "raw" : "derived") + ":" + dataType.getName() + ":" + appPackageName + ":" + name + "}";
	}

	public static final class Builder {
		private String appPackageName;
		private DataType dataType;
		private String name = "";
		private int type = TYPE_RAW;

		public Builder setAppPackageName(String packageName) {
			appPackageName = packageName;
			return this;
		}

		public Builder setDataType(DataType dataType) {
			this.dataType = dataType;
			return this;
		}

		public Builder setName(String name) {
			this.name = name;
			return this;
		}

		public Builder setType(int type) {
			this.type = type;
			return this;
		}

		/**
		 * The argument is ignored in this stub, unlike Google Fit, whose builder keeps this flag
		 * on the data source it builds.
		 */
		public Builder setObfuscated(boolean obfuscated) {
			return this;
		}

		public DataSource build() {
			if (dataType == null) throw new IllegalStateException("Must set data type");
			return new DataSource(this);
		}
	}
}
