window.solvevikApp = true;
