"""Builds every data file: runs each other script in this folder with the output folder as argument."""
import os
import subprocess
import sys

here = os.path.dirname(os.path.abspath(__file__))
out = sys.argv[1]
os.makedirs(out, exist_ok=True)
for name in sorted(os.listdir(here)):
    if name.endswith(".py") and name not in ("build.py", "png.py"):
        subprocess.run([sys.executable, os.path.join(here, name), out], check=True)
