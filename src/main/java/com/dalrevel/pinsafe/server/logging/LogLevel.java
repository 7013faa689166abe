/*
 * Gives each log level a numeric severity that rises from ALL at 0 to FATAL at 4, with each
 * constant returning its own value.
 */
package com.dalrevel.pinsafe.server.logging;

public enum LogLevel {
	ALL {
		@Override
		public int severity() {
			return 0;
		}
	}, 
	INFO {
		@Override
		public int severity() {
			return 1;
		}
	}, 
	WARN {
		@Override
		public int severity() {
			return 2;
		}
	}, 
	ERROR {
		@Override
		public int severity() {
			return 3;
		}
	}, 
	FATAL {
		@Override
		public int severity() {
			return 4;
		}
	};

	public abstract int severity();
}
