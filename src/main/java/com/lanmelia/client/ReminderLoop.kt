package com.lanmelia.client
