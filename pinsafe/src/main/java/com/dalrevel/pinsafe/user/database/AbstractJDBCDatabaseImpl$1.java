package com.dalrevel.pinsafe.user.database;
